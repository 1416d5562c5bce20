package com.fenvanor.dashride.link

/**
 * Cómo encajar la pantalla del celular en la del tablero cuando el aspecto no
 * coincide:
 *  FILL  rellena toda la pantalla recortando los bordes.
 *  FIT   muestra todo encuadrado en medio con bandas negras.
 *  STRETCH estira a la pantalla del dash deformando un poco pero sin bordes negros.
 *
 *  zoom acerca o aleja la imagen.
 */
object MirrorFit {
    const val FILL = 0
    const val FIT  = 1
    const val STRETCH = 2

    /**
     * Volatile makes a write from one thread visible to readers on others; expected values are
     * FILL, FIT or STRETCH.
     */
    @Volatile var mode: Int = FILL
    @Volatile var zoom: Float = 1.0f
}
