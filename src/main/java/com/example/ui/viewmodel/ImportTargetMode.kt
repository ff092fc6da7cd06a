/*
 * Lists the import target choices, each paired with its display label.
 */
package com.example.ui.viewmodel

enum class ImportTargetMode(val label: String) {
    LAYER_ITEMS("Elementos en Capa"),
    ROUTE_ONLY("Traza / Recorrido"),
    AUTO_DETECT("Auto-detectar Carpetas KML y Capas")
}
