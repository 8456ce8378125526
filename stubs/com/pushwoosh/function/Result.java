// Stand-in for the Pushwoosh SDK's Result: either the data of a call that succeeded or the
// exception of one that failed.
package com.pushwoosh.function;

public class Result<T, E extends Exception> {

    private final T mData;
    private final E mException;

    private Result(T data, E exception) {
        mData = data;
        mException = exception;
    }

    public static <T, E extends Exception> Result<T, E> fromData(T data) {
        return new Result<>(data, null);
    }

    public boolean isSuccess() {
        return mException == null;
    }

    public T getData() {
        return mData;
    }
}
