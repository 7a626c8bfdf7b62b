package com.dorvinix.printerlib;

/** Listener a transport can hold for printer events. */
public interface PrinterListener {
}
