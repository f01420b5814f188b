/*
 * Enumerates three screen states: Loading, Login and Home.
 */
package com.belvetec.ang.batton

enum class Screen { Loading, Login, Home }
