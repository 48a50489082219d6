/*
 * A Reward that returns the fixed value passed to its constructor.
 */
package com.veldazo.mobile.daily_reward;

public final class RewardImpl implements Reward {
  private int value;

  public RewardImpl(int day, int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }
}
