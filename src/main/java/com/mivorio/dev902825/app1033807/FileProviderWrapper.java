/*
 * Exposes the support-library FileProvider under this package and adds no behavior of its own.
 */
package com.mivorio.dev902825.app1033807;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {

}
