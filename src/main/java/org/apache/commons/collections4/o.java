package org.apache.commons.collections4;

public interface o<I, O> {

    O a(I input);

}
