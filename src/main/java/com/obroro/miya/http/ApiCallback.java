/*
 * Turns one raw server response into a model object and hands both to the subclass. ApiHelper
 * calls deliver on the main thread. deliver finds the model class from the subclass's generic
 * argument and parses the body with fastjson when the call succeeded. In every other case it
 * builds an empty model whose codeMsg carries the failure text, so onApiCallback always receives a
 * model.
 */
package com.obroro.miya.http;

import com.alibaba.fastjson.JSON;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.BaseDTOModel;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Receives one server answer parsed into T. When the call failed, T is still handed on, empty but
 * for codeMsg, which tells the failure.
 */
public class ApiCallback<T extends BaseDTOModel> {

    protected void onApiCallback(HttpResponse response, T data) {
    }

    @SuppressWarnings("unchecked")
    void deliver(HttpResponse response) {
        Class<T> type = (Class<T>) modelType();
        T data = null;
        if (response.isSuccessful()) {
            try {
                data = JSON.parseObject(response.getBody(), type);
            } catch (RuntimeException e) {
                // A body that fails to parse counts as a failure. The new response has code 0 and
                // an error, so getErrorMessage gives 网络连接失败.
                response = new HttpResponse(0, response.getBody(), e);
            }
        }
        // Reached on any failure, and also when parsing returns null. For a 200 response that
        // parses to null, codeMsg becomes 服务器错误(200).
        if (data == null) {
            try {
                // The model needs a public no-argument constructor. If it has none, the failure is
                // rethrown unchecked on the main thread.
                data = type.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            data.codeMsg = response.getErrorMessage();
        }
        onApiCallback(response, data);
    }

    private Type modelType() {
        // The type argument survives only through a subclass such as new ApiCallback<LoginModel>()
        // {}. A plain instance has Object as its superclass and falls back to BaseDTOModel.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return arg;
            }
        }
        return BaseDTOModel.class;
    }
}
