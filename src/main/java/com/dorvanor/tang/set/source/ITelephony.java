/*
 * Single-method interface for ending the current call; endCall returns whether that succeeded.
 */
package com.dorvanor.tang.set.source;

import android.os.RemoteException;

/**
 * 挂断当前通话（由PhoneUtils.getITelephony提供）
 */
public interface ITelephony {
	boolean endCall() throws RemoteException;
}
