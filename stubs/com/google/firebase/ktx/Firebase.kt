// Stand-in for Firebase KTX's com.google.firebase.ktx.Firebase, the receiver of the KTX extensions.
package com.google.firebase.ktx

object Firebase
