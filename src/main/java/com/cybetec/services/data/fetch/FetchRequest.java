package com.cybetec.services.data.fetch;

import com.cybetec.util.TaskRunMode;

/**
 * Asks the external manager of a type (ExternalManagers' constants) to run one of its fetch
 * methods with the given arguments; mode says how the wait is shown.
 */
public class FetchRequest {
  public final int externalType;
  public final int methodId;
  public final TaskRunMode mode;
  public final Object[] args;

  public FetchRequest(final int externalType, final int methodId, final TaskRunMode mode, final Object... args) {
    this.externalType = externalType;
    this.methodId = methodId;
    this.mode = mode;
    this.args = args;
  }

  /**
   * The argument at index as a string, or null when it is missing or not a string.
   */
  public String getStringArg(final int index) {
    return index < args.length && args[index] instanceof String ? (String) args[index] : null;
  }
}
