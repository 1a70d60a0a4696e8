// Stand-in for Tencent Cloud ASR's request parameters of a file recognition.
package com.tencent.cloud.qcloudasrsdk.models;

import com.tencent.cloud.qcloudasrsdk.common.QCloudSourceType;

public class QCloudFileRecognitionParams {
    public byte[] data;
    public QCloudSourceType sourceType;
    public String engineModelType;
    public int filterDirty;
    public int filterModal;
    public int filterPunc;
    public int convertNumMode;

    public static QCloudFileRecognitionParams defaultRequestParams() {
        return new QCloudFileRecognitionParams();
    }
}
