/*
 * One resource identifier, for the integer array that RewardConfig reads reward values from.
 */
package com.veldazo.mobile.daily_reward;

public final class R$array {
  public static final int daily_reward_rewadrs = 2130903041;
}
