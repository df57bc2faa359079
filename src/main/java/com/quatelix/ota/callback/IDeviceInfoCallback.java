package com.quatelix.ota.callback;

/**
 * Device description supplied by the host; sent with every check and report.
 */
public interface IDeviceInfoCallback {

    String getDeviceId();

    String getManufacturer();

    String getModel();

    String getCarrier();

    String getFirmwareVersion();

    String getSystemReleaseVersion();

    String getTargetVersion();

    String getBuildTime();
}
