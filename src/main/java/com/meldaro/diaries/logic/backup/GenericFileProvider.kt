/*
 * Subclasses FileProvider unchanged, giving the app its own provider class to register.
 */
package com.meldaro.diaries.logic.backup

import android.support.v4.content.FileProvider

class GenericFileProvider : FileProvider()
