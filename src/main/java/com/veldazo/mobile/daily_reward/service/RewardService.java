/*
 * Reward operations in Kotlin suspending-function form as seen from Java. Each method takes a
 * Continuation that receives the typed result and returns Object. They cover the reward, its
 * status, availability, a reset, and the time until the next reward.
 */
package com.veldazo.mobile.daily_reward.service;

import com.veldazo.mobile.daily_reward.Reward;
import com.veldazo.mobile.daily_reward.Status;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface RewardService {
  Object getReward(Continuation<? super Reward> continuation);
  
  Object getStatus(Continuation<? super Status> continuation);
  
  Object isRewardAvaiable(Continuation<? super Boolean> continuation);
  
  Object resetRewards(Continuation<? super Unit> continuation);
  
  Object timeToNextReward(Continuation<? super Long> continuation);
}
