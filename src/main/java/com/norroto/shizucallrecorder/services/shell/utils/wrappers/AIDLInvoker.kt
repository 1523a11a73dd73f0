/*
 * Looks up a system service by name through the android.os.ServiceManager class and turns its raw
 * binder into a typed AIDL interface, again by reflection. The binder's interface descriptor picks
 * the Stub class whose asInterface does the wrapping. Any reflection failure is logged through
 * AppLogger and becomes null.
 */
package com.norroto.shizucallrecorder.services.shell.utils.wrappers

import android.os.IBinder
import android.os.IInterface
import com.norroto.shizucallrecorder.utils.AppLogger

/**
 * Reaches hidden system APIs by reflection.
 */
object AIDLInvoker {
    object ServiceManager {
        /**
         * Returns the system service registered under [name], wrapped by the Stub of the AIDL
         * interface its binder names, or null when there is no such service or Stub.
         */
        fun getService(name: String): IInterface? {
            return try {
                // getService is static, so invoke gets a null receiver; a null binder returns null
                // without logging.
                val binder = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String::class.java)
                    .invoke(null, name) as IBinder? ?: return null
                val descriptor = binder.interfaceDescriptor ?: return null
                // Example: descriptor a.b.IFoo loads the class a.b.IFoo$Stub.
                Class.forName("$descriptor\$Stub")
                    .getMethod("asInterface", IBinder::class.java)
                    .invoke(null, binder) as IInterface?
            } catch (e: ReflectiveOperationException) {
                AppLogger.e(AppLogger.getCallerTag(), "Could not get system service $name", e)
                null
            }
        }
    }
}
