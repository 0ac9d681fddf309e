/*
 * Holds one mutable local print job: target printer, optional label and paper width, copies,
 * content and expiry.
 */
package com.fenrilia.mps.core

/** 本地打印任务。 */
data class MpsLocalJob(
    /** 任务标识。 */
    var key: String,
    /** 本地目标打印机。 */
    var printer: String,
    /** 标签参数（尺寸、语言、翻转）：见 MpsLabel。 */
    var label: MpsLabel?,
    /** 纸宽（mm）。 */
    var paperMm: UByte?,
    /** 打印份数。 */
    var copies: UByte,
    /** 任务内容。 */
    var content: MpsLocalContent,
    /** 过期时间。 */
    var expiresAt: Long?,
) {
    /**
     * Empty, so companion extensions can attach.
     */
    companion object
}
