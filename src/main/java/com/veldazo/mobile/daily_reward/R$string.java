/*
 * One resource identifier, for the string that RewardConfig parses into the day gap.
 */
package com.veldazo.mobile.daily_reward;

public final class R$string {
  public static final int daily_reward_days_between_rewards = 2131755177;
}
