/*
 * Declares an empty final class with no fields or methods.
 */
package com.fenranex.aconyx.mc.view.fragments;

public final class ContactDetailsFragment$$ExternalSyntheticBackport0
{
}
