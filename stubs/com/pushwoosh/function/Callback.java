// Stand-in for the Pushwoosh SDK's Callback: receives the result of an asynchronous call.
package com.pushwoosh.function;

public interface Callback<T, E extends Exception> {

    void process(Result<T, E> result);
}
