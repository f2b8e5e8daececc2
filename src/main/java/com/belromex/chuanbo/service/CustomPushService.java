/*
 * Inherits the push SDK's PushService unchanged, with no overrides.
 */
package com.belromex.chuanbo.service;

import com.igexin.sdk.PushService;

public class CustomPushService extends PushService {
}
