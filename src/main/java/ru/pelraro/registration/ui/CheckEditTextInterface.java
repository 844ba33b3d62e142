package ru.pelraro.registration.ui;

/**
 * Input field whose validation state can be queried and observed.
 */
public interface CheckEditTextInterface {

    //установка интерфейса уведомления о состоянии валидации для ввода
    void setOnCheck(ICheckable checkCallback);
    //возвращает состояние валидации ввода
    boolean isCheck();

}
