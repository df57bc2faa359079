/*
 * Provides a lazily created singleton that holds no stage itself: setUIStage and getUIStage store
 * and read the current stage through RsUserData. The RS_UI_STAGE constants are the values compared
 * against, for example the idle and download stages in RsOtaReceiver.
 */
package com.quatelix.ota.main;

import com.quatelix.ota.util.RsLog;

/**
 *
 * UI stage
 */

public class RsUiStage {

    private static final String TAG  = "RsUiStage";

    public static final int RS_UI_STAGE_CHECK            = 48;
    public static final int RS_UI_STAGE_CHECK_END        = 49;
    public static final int RS_UI_STAGE_DOWNLOAD         = 50;
    public static final int RS_UI_STAGE_DOWNLOAD_END     = 51;
    public static final int RS_UI_STAGE_INSTALL          = 52;
    public static final int RS_UI_STAGE_IDLE             = 57;
    public static final int RS_UI_STAGE_LOCALINSTALL     = 60;
    public static final int RS_UI_STAGE_INSTALLEND       = 61;
    public static final int RS_UI_STAGE_LOCALINSTALLEND  = 62;


    private static RsUiStage INSTANCE = null;
    private RsUiStage(){
    }

    public static RsUiStage getInstance(){
        if(INSTANCE == null) {
            INSTANCE = new RsUiStage();
        }
        return INSTANCE;
    }

    /**
     * 设置当前UI阶段
     */
    public void setUIStage(int stage){
        RsLog.d(TAG, "update ui stage: " + stage);
        RsUserData.getInstance().setUIStage(stage);
    }

    public int getUIStage(){
        return RsUserData.getInstance().getUIStage();
    }


}
