/*
 * Immutable record of one product's tag data, which TagView reads to draw a price label.
 */
package com.example.myapplication

data class TagItem(
    val code: String, val name: String, val cat: String, val unit: String,
    val size: String, val tmpl: String, val note: String,
    val price: Double, val common: Boolean,
    val must: List<String>, val rec: List<String>
)
