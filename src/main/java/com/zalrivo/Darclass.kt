package com.zalrivo

import android.app.admin.DeviceAdminReceiver

/** The device admin that lets OnLock_Service.lockScreen call lockNow() below API 28. */
class Darclass : DeviceAdminReceiver()
