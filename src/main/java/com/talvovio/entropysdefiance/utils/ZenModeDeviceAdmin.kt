package com.talvovio.entropysdefiance.utils

import android.app.admin.DeviceAdminReceiver

/**
 * The device-admin receiver ZenModeManager names. Its force-lock policy (xml/zen_mode_device_admin)
 * lets a Zen session lock the screen.
 */
class ZenModeDeviceAdmin : DeviceAdminReceiver()
