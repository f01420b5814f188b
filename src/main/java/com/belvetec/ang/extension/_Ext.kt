package com.belvetec.ang.extension

import com.belvetec.ang.batton.BattonNotice

/** Байт/сек в строку скорости. */
fun Long.toSpeedString(): String = BattonNotice.speed(toDouble())
