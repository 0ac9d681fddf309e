/*
 * Holds a trace label with a title, optional alternate title, code text, quantity text and machine
 * code, a field list and a template version.
 */
package com.fenrilia.mps.core

/**
 * 追溯标签的结构化数据：标题、字段列表与机器码。
 */
data class MpsTraceLabel (
    var `title`: kotlin.String, 
    var `titleAlt`: kotlin.String?, 
    var `codeText`: kotlin.String?, 
    var `qtyText`: kotlin.String?, 
    var `fields`: List<MpsLabelField>, 
    var `machine`: MpsMachineCode?, 
    var `templateVersion`: kotlin.UShort
) {
    
    companion object
    
}
