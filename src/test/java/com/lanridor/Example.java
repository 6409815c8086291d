package com.lanridor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.annotation.JSMethod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * Does the Weex host's part, which can't run here: reads one call a line from standard input, a method
 * name and then its arguments as a JSON array, e.g. {@code onEventV3 ["play", {"level": 2}]}, calls the
 * module's @JSMethod of that name with them and prints {@code name -> result}.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        AppLogModule module = new AppLogModule();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] call = line.trim().split("\\s+", 2);
            JSONArray arguments = call.length > 1 ? JSON.parseArray(call[1]) : new JSONArray();
            for (Method method : AppLogModule.class.getMethods()) {
                if (method.getName().equals(call[0]) && method.isAnnotationPresent(JSMethod.class)) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length && i < arguments.size(); i++) {
                        values[i] = arguments.getObject(i, types[i]);
                    }
                    System.out.println(call[0] + " -> " + method.invoke(module, values));
                }
            }
        }
    }
}
