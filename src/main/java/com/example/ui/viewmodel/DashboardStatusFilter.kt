/*
 * Lists the dashboard status filter choices, each paired with the label text it displays.
 */
package com.example.ui.viewmodel

enum class DashboardStatusFilter(val label: String) {
    TODOS("Todos"),
    PENDIENTES("Pendientes"),
    COLOCADAS("Colocadas (En Ruta)"),
    FALTANTES_RETIRO("Faltantes de Retiro \u26a0\ufe0f"),
    RETIRADAS("Retiradas")
}
