package com.github.aldano.androidlib.core

/**
 * marks a class whose work may be logged.
 */
interface DoLog

/**
 * marks a class whose work is not to be logged.
 */
interface NoLog
