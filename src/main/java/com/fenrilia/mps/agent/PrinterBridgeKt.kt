@file:JvmName("PrinterBridgeKt")

package com.fenrilia.mps.agent

import android.content.Context

import com.fenrilia.mps.core.maxUsbChunk
import com.fenrilia.mps.printer.UsbPrinters

/** The USB printer handle, logging through [AppLog]. */
internal fun usbPrinters(context: Context): UsbPrinters =
    UsbPrinters(context, maxUsbChunk(), AppLog::w)
