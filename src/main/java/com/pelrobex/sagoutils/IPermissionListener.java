/*
 * Callback that PermissionStatus passes whether the requested permission was granted.
 */
package com.pelrobex.sagoutils;

public interface IPermissionListener {
	public void Invoke(boolean wasGranted);
}
