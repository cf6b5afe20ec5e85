/*
 * Subclasses FileProvider unchanged, giving the app its own named provider class.
 */
package com.welmetia.pdf.controller;

public class GenericFileProvider extends android.support.v4.content.FileProvider {
}
