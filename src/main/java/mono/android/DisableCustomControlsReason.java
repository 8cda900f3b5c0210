/*
 * Why custom controls were turned off; sent to the IDE by
 * HostProcessConnection.reportDisableCustomControls.
 */
package mono.android;

public enum DisableCustomControlsReason { LIBRARY_NOT_FOUND, COULDNT_LOAD_LIBRARY, CORLIB_OUT_OF_SYNC,
	COULDNT_INITIALIZE_LIBRARY
}
