/*
 * Holds the gap in days between rewards and a map from day number to reward value, filled by the
 * nested Builder. With setFromResources(true) the constructor ignores values set in code: it
 * parses a string resource as the day gap and numbers an integer-array resource from day 1.
 * Otherwise it takes the builder's gap and map. Resource mode needs setContext to be called before
 * build, or construction throws IllegalStateException.
 */
package com.veldazo.mobile.daily_reward;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

public class RewardConfig {
  private int daysBetweenRewards;
  
  private Map<Integer, Integer> rewards;
  
  public static class Builder {
    private Context context;
    
    /**
     * Used only when values come from code; it stays 1 unless setDaysBetweenRewards is called.
     */
    private int daysBetweenRewards = 1;
    
    private boolean fromResources;
    
    /**
     * A TreeMap keeps days in ascending order, and adding the same day twice keeps only the last
     * value.
     */
    private Map<Integer, Integer> rewards = new TreeMap<>();
    
    public Builder addReward(int day, int value) {
      this.rewards.put(Integer.valueOf(day), Integer.valueOf(value));
      return this;
    }
    
    public RewardConfig build() {
      return new RewardConfig(this);
    }
    
    public Builder setContext(Context context) {
      // The application context is kept rather than the caller's context; a null argument throws
      // NullPointerException here.
      this.context = context.getApplicationContext();
      return this;
    }
    
    public Builder setDaysBetweenRewards(int daysBetweenRewards) {
      this.daysBetweenRewards = daysBetweenRewards;
      return this;
    }
    
    public Builder setFromResources(boolean fromResources) {
      this.fromResources = fromResources;
      return this;
    }
  }
  
  public RewardConfig(Builder builder) {
    if (builder.fromResources) {
      if (builder.context != null) {
        Map<Integer, Integer> map;
        // Integer.valueOf throws NumberFormatException unless the string resource holds a whole
        // number, for example "1".
        this.daysBetweenRewards = Integer.valueOf(builder.context.getResources().getString(R$string.daily_reward_days_between_rewards)).intValue();
        int[] rewardValues = builder.context.getResources().getIntArray(R$array.daily_reward_rewadrs);
        if (rewardValues != null) {
          // days are numbered from 1
          this.rewards = map = new TreeMap<>();
          // Index i maps to day i + 1, so an array {10, 20, 50} gives {1=10, 2=20, 3=50}.
          for (int i = 0; i < rewardValues.length; i++)
            map.put(Integer.valueOf(i + 1), Integer.valueOf(rewardValues[i])); 
        } else {
          throw new IllegalStateException("You did not create integer-array resource with name 'daily_reward_rewadrs'");
        } 
      } else {
        throw new IllegalStateException("You have invoked setFromResources(true) but did not set context. Call setContext() method");
      } 
    } else {
      this.daysBetweenRewards = builder.daysBetweenRewards;
      // The builder's map is stored as is, so later addReward calls on the same builder also
      // change this config's rewards.
      this.rewards = builder.rewards;
    } 
  }
  
  public int getDaysBetweenRewards() {
    return this.daysBetweenRewards;
  }
  
  public Map<Integer, Integer> getRewards() {
    return this.rewards;
  }
}
