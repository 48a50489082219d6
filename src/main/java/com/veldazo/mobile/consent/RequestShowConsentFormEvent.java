/*
 * An empty final class with no fields, usable only as a marker type.
 */
package com.veldazo.mobile.consent;

public final class RequestShowConsentFormEvent {}
