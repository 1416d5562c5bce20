package com.fenvanor.dashride.nav

/**
 * Una dirección con nomenclatura colombiana:
 *   <tipo> <número>[ <sufijo>] # <cruce> - <metros>
 * ej. Carrera 17 38-25 => type "Carrera", number "17", suffix "", crossNumber "38", meters "25"
 */
data class Address(
    val type: String,
    val number: String,
    val suffix: String,
    val crossNumber: String,
    val meters: String,
) {
    /** Tipo + vía principal + sufijo, p. ej. "Carrera 17" o "Calle 10 Sur". */
    val streetName: String
        get() = listOf(type, number, suffix).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * Los tipos de vía que pueden cruzar una vía de tipo [type]: para Carrera, Avenida Carrera y
     * Transversal, las calles, diagonales y avenidas calle; para Calle, Avenida Calle y Diagonal,
     * las carreras, transversales y avenidas carrera. En el resto se prueban todos los tipos básicos.
     */
    val crossTypes: List<String>
        get() = when (type) {
            "Carrera", "Avenida Carrera", "Transversal" -> listOf("Calle", "Diagonal", "Avenida Calle")
            "Calle", "Avenida Calle", "Diagonal" -> listOf("Carrera", "Transversal", "Avenida Carrera")
            else -> listOf("Calle", "Carrera", "Diagonal", "Transversal")
        }
}
