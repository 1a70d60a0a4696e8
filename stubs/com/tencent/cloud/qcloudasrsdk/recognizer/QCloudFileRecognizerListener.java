// Stand-in for Tencent Cloud ASR's listener of file recognition results.
package com.tencent.cloud.qcloudasrsdk.recognizer;

public interface QCloudFileRecognizerListener {
    void recognizeResult(QCloudFileRecognizer recognizer, long requestId, String result, int code, Exception exception);
}
