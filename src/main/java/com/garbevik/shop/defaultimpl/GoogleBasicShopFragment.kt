/*
 * Fragment for the basic shop: one coin product button, a rewarded-video button, a button that
 * opens the full shop and an optional close icon. onCreate loads the product list and the
 * special-tab flag, and onCreateView inflates the layout and wires every button.
 * setupProductButton always shows the second product in the list, and its price text prefers the
 * value cached by ProductService over the product's own price. Tapping the product calls
 * buyProduct from AbstractInappFragment, and the full-shop button reopens the shop activity with
 * the same extras DefaultInAppShopService sends.
 */
package com.garbevik.shop.defaultimpl

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.veldazo.mobile.tools.commonutils.ApplicationUtils
import com.veldazo.mobile.tools.commonutils.ResourceUtils
import com.veldazo.mobile.tools.sound.SoundUtilsFactory
import cyrotro.song.music.pop.quiz.R
import com.garbevik.shop.google.AbstractInappFragment
import com.garbevik.shop.product.Product
import com.garbevik.shop.product.ProductService
import com.garbevik.shop.reward.AdmobRewardedVideo

class GoogleBasicShopFragment : AbstractInappFragment() {
    private var fragmentView: View? = null

    private var productService: ProductService? = null
    private var products: List<Product> = emptyList()
    private var showSpecialTab: Boolean = false
    private var env: Int = 0

    // Shop activity class configured in resources, ShopActivity when none is set
    private val shopClass: Class<*>?
        get() {
            // activity!! throws if the fragment is not attached; resolution otherwise matches
            // DefaultInAppShopService, with null for an unloadable class name.
            val className = ResourceUtils.getStringFromResources("shop_activity_class_name", activity!!)
            return if (className != null) {
                try {
                    Class.forName(className)
                } catch (e: ClassNotFoundException) {
                    null
                }
            } else {
                ShopActivity::class.java
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        env = ApplicationUtils.getEnvironment(this.activity)
        this.productService = ProductService.getInstance(getActivity())
        // The product list is read once here, so later changes in ProductService are not seen by
        // this fragment.
        this.products = productService!!.products
        
        // Both missing arguments and a missing key give false, since getBoolean defaults to false.
        showSpecialTab = if (arguments == null) {
            false
        } else {
            arguments!!.getBoolean("showSpecialTab")
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.basic_shop_fragment, container, false)

        // setupProductButton reads fragmentView, so it must run after inflation.
        setupProductButton()
        fragmentView!!.findViewById<View>(R.id.tapjoy_button).setOnClickListener {
            SoundUtilsFactory.getInstance(context!!.applicationContext).playSound(R.raw.pop)
            activity?.apply {
                AdmobRewardedVideo.show(this)
            }
        }
        fragmentView!!.findViewById<View>(R.id.full_shop_button).setOnClickListener {
            val intent = Intent(activity, shopClass)
            intent.putExtra("shop_type", "full_shop")
            intent.putExtra("env", ApplicationUtils.getEnvironment(activity))
            intent.putExtra("showSpecialTab", showSpecialTab)
            // With CLEAR_TOP, an existing shop activity in the task has the activities above it
            // finished and receives this intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity!!.startActivity(intent)
        }
        val closeIconId = ResourceUtils.getResourceId("close_icon", "id", activity!!)
        // An id of 0 is taken to mean this layout has no close icon, so no listener is set.
        if(closeIconId != 0) {
            fragmentView!!.findViewById<View>(closeIconId).setOnClickListener {
                activity!!.finish()
            }
        }
        return fragmentView
    }


    private fun setupProductButton() {
        val googleViewContainer = fragmentView!!.findViewById<View>(R.id.google_button)
        googleViewContainer.visibility = View.VISIBLE
        val item = googleViewContainer.findViewById<View>(R.id.button_item) as TextView
        val price = googleViewContainer.findViewById<View>(R.id.button_price) as TextView
        val text = googleViewContainer.findViewById<View>(R.id.button_text) as TextView
        // Index 1 is the second product, so the list needs at least two entries or this throws
        // IndexOutOfBoundsException.
        val product = products[1]
        val productIdString = product.id
        val coins = product.coins
        item.text = coins.toString() + " " + activity!!.resources.getString(R.string.coins_text)
        // The price is stored under the bare product id (BluebirdBilling, ProductService).
        val priceFromPref = ProductService.getInstance(getActivity()).getProductPriceFromPrefs(productIdString)
        // An empty cached price means none was stored, so the product's default price is shown
        // instead.
        if ("" == priceFromPref) {
            price.text = product.price
        } else {
            price.text = priceFromPref
        }
        text.text = products[1].additionalText
        setOnButtonClickListener(googleViewContainer, productIdString)
    }


    protected fun setOnButtonClickListener(buttonContainer: View, productId: String) {
        buttonContainer.setOnClickListener {
            // requireContext throws if the click arrives after the fragment has been detached.
            SoundUtilsFactory.getInstance(requireContext().applicationContext).playSound(R.raw.pop)
            buyProduct(productId)
        }
    }

    companion object {
        /**
         * Also used by DefaultInAppShopService.showBasicShop as the shop_type extra that selects
         * this shop.
         */
        val FRAGMENT_TAG = "basic_shop"
    }

}
