package ru.pelraro.fragments.utils;

public interface Request<T> {

    Request<T> onError2(Callback<Throwable, T> handler);

    Request<T> onErrorReturn2(T valueOnError);

    T get();
}
