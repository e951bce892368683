package org.beldetec.android.sdk.record;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 录制转储常量定义
 */
public class RecordDefine {

    /**
     * 录制文件存储，信息发布
     */
    public static final int MESSAGE_DUMP_INFORMATION = 300015;
    /**
     * 录制文件存储，进度
     */
    public static final int MESSAGE_DUMP_PROGRESS = 300016;
    /**
     * 录制文件存储，进度（弹出窗）
     */
    public static final int MESSAGE_DUMP_PROGRESS_DIALOG = 300017;
    /**
     * 录制文件存储，关闭进度（弹出窗）
     */
    public static final int MESSAGE_DUMP_PROGRESS_DIALOG_DISMISS = 300018;
    /**
     * 录制文件存储，存储成功
     */
    public static final int MESSAGE_DUMP_FINISH_SUCCESS_AND_STORAGE = 300000;
    /**
     * 录制文件存储，存储失败
     */
    public static final int MESSAGE_DUMP_ERROR = 400000;


    /**
     * 录制文件存储的状态类型注解
     */
    @Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.PARAMETER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RecordStatus {

    }
}
