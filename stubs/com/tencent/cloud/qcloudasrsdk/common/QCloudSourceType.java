// Stand-in for Tencent Cloud ASR's source type: audio passed as bytes.
package com.tencent.cloud.qcloudasrsdk.common;

public enum QCloudSourceType {
    QCloudSourceTypeData
}
