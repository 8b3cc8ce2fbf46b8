/*
 * Names one cell by table, column and row id; equality compares all three.
 */
package io.github.galtetor.walmobile.core.crypto

data class FieldRef(val table: String, val column: String, val rowId: String)
