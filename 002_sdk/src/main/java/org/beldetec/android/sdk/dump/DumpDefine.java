package org.beldetec.android.sdk.dump;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 转储常量定义
 */
public class DumpDefine {

    /**
     * 转储，信息发布
     */
    public static final int MESSAGE_DUMP_INFORMATION = 300015;
    /**
     * 转储，进度
     */
    public static final int MESSAGE_DUMP_PROGRESS = 300016;
    /**
     * 转储，进度（弹出窗）
     */
    public static final int MESSAGE_DUMP_PROGRESS_DIALOG = 300017;
    /**
     * 转储，关闭进度（弹出窗）
     */
    public static final int MESSAGE_DUMP_PROGRESS_DIALOG_DISMISS = 300018;
    /**
     * 转储，转储成功
     */
    public static final int MESSAGE_DUMP_FINISH_SUCCESS = 300000;
    /**
     * 转储，转储失败
     */
    public static final int MESSAGE_DUMP_ERROR = 400000;


    /**
     * 转储的状态类型注解
     */
    @Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.PARAMETER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DumpStatus {

    }
}
