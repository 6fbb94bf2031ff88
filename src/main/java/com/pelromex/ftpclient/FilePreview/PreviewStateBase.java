/*
 * Empty abstract class; it adds no state or behaviour to subclasses.
 */
package com.pelromex.ftpclient.FilePreview;

public abstract class PreviewStateBase {
}
