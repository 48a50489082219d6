/*
 * Four reward states, the result type of RewardService.getStatus.
 */
package com.veldazo.mobile.daily_reward;

public enum Status {
  AVAIABLE, WAITING, MISSED, NOT_AVAIABLE;
}
