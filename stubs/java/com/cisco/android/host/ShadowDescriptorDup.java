/*
 * Stands in for ParcelFileDescriptor.dup(FileDescriptor) under Robolectric, whose own version copies
 * the file's bytes into a new file (so a socket cannot be duplicated) and gives no getFd() for the
 * copy. Java cannot duplicate a descriptor, so the copy here stands for the same open descriptor:
 * getFd() gives its number, and closing the copy leaves the descriptor open for its other holders
 * (both ends of a local socket run in this JVM and pass the descriptor objects themselves).
 */
package com.cisco.android.host;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ParcelFileDescriptor.class)
public class ShadowDescriptorDup extends ShadowParcelFileDescriptor {
  private FileDescriptor shared;

  @Implementation
  protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
    if (fd == null || !fd.valid()) throw new IOException("Bad file descriptor");
    ParcelFileDescriptor copy =
        ReflectionHelpers.callConstructor(ParcelFileDescriptor.class, ClassParameter.from(FileDescriptor.class, fd));
    ((ShadowDescriptorDup) Shadow.extract(copy)).shared = fd;
    return copy;
  }

  @Implementation
  @Override
  protected FileDescriptor getFileDescriptor() {
    return shared != null ? shared : super.getFileDescriptor();
  }

  @Implementation
  @Override
  protected int getFd() {
    return shared != null ? (Integer) ReflectionHelpers.getField(shared, "fd") : super.getFd();
  }

  @Implementation
  @Override
  protected void close() throws IOException {
    if (shared == null) super.close();
  }
}
