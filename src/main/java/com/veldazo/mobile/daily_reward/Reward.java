/*
 * Contract for a reward that exposes only its integer value, implemented by RewardImpl.
 */
package com.veldazo.mobile.daily_reward;

public interface Reward {
  int getValue();
}
