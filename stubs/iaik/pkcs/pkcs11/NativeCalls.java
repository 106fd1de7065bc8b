// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import jdk.incubator.foreign.CLinker;
import jdk.incubator.foreign.FunctionDescriptor;
import jdk.incubator.foreign.MemoryAccess;
import jdk.incubator.foreign.MemoryAddress;
import jdk.incubator.foreign.MemoryLayout;
import jdk.incubator.foreign.MemorySegment;
import jdk.incubator.foreign.ResourceScope;
import jdk.incubator.foreign.SymbolLookup;

/**
 * Calls the module functions that the JDK's binding lacks through the foreign function API, in the
 * same loaded library, so the JDK's session handles are valid here.
 */
public class NativeCalls {

  /**
   * Calls a function of the library with CK_ULONG (Long) and pointer (MemoryAddress) arguments.
   * @exception TokenException if the call fails; a result other than CKR_OK as PKCS11Exception.
   */
  static void call(String path, String function, java.lang.Object[] args) throws TokenException {
    System.load(path);
    Class[] types = new Class[args.length];
    MemoryLayout[] layouts = new MemoryLayout[args.length];
    for (int i = 0; i < args.length; i++) {
      types[i] = (args[i] instanceof Long) ? long.class : MemoryAddress.class;
      layouts[i] = (args[i] instanceof Long) ? CLinker.C_LONG : CLinker.C_POINTER;
    }
    long result;
    try {
      result = ((Long) CLinker.getInstance().downcallHandle(SymbolLookup.loaderLookup().lookup(function).get(),
        MethodType.methodType(long.class, types), FunctionDescriptor.of(CLinker.C_LONG, layouts))
        .invokeWithArguments(args)).longValue();
    } catch (Throwable ex) {
      throw new TokenException(function + " could not be called: " + ex);
    }
    if (result != 0) {
      throw new PKCS11Exception(result);
    }
  }

  /**
   * Copies bytes to native memory of the scope; null gives NULL.
   */
  public static MemoryAddress toNative(byte[] bytes, ResourceScope scope) {
    if (bytes == null) {
      return MemoryAddress.NULL;
    }
    MemorySegment segment = MemorySegment.allocateNative(bytes.length + 1, scope);
    segment.copyFrom(MemorySegment.ofArray(bytes));
    return segment.address();
  }

  /**
   * C_Initialize, with pReserved set to the given bytes, or with NULL arguments if they are null.
   */
  static void initialize(String path, byte[] reserved) throws TokenException {
    try (ResourceScope scope = ResourceScope.newConfinedScope()) {
      MemoryAddress args = MemoryAddress.NULL;
      if (reserved != null) {
        // CK_C_INITIALIZE_ARGS: four mutex function pointers, flags, then pReserved at offset 40.
        MemorySegment struct = MemorySegment.allocateNative(48, scope).fill((byte) 0);
        MemoryAccess.setAddressAtOffset(struct, 40, toNative(reserved, scope));
        args = struct.address();
      }
      call(path, "C_Initialize", new java.lang.Object[] {args});
    }
  }

  /**
   * C_SetPIN; a null PIN is passed as NULL (PIN pad). Each char becomes one byte, as in the JDK's
   * C_Login.
   */
  static void setPIN(String path, long session, char[] oldPin, char[] newPin) throws TokenException {
    try (ResourceScope scope = ResourceScope.newConfinedScope()) {
      call(path, "C_SetPIN", new java.lang.Object[] {session,
        toNative((oldPin == null) ? null : new String(oldPin).getBytes(StandardCharsets.ISO_8859_1), scope),
        (long) ((oldPin == null) ? 0 : oldPin.length),
        toNative((newPin == null) ? null : new String(newPin).getBytes(StandardCharsets.ISO_8859_1), scope),
        (long) ((newPin == null) ? 0 : newPin.length)});
    }
  }

  /**
   * C_WaitForSlotEvent with the given CKF_ flags; returns the slot ID.
   */
  static long waitForSlotEvent(String path, long flags) throws TokenException {
    try (ResourceScope scope = ResourceScope.newConfinedScope()) {
      MemorySegment slot = MemorySegment.allocateNative(CLinker.C_LONG, scope);
      call(path, "C_WaitForSlotEvent", new java.lang.Object[] {flags, slot.address(), MemoryAddress.NULL});
      return MemoryAccess.getLong(slot);
    }
  }
}
