package com.veldazo.mobile.stats.service

/**
 * Body of the levelReached request: {"level": n}.
 */
data class LevelReached(val level: Int)
