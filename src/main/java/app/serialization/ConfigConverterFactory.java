/*
 * Routes Retrofit response bodies by their exact target type: ConfigDetailsBean is parsed as XML
 * through Simple XML, and every other type goes through Gson using the instance passed to
 * createFactory. Build it only through createFactory, because the implicit constructor leaves both
 * delegates null.
 */
package app.serialization;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.google.gson.Gson;

import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class ConfigConverterFactory extends Converter.Factory {

    /**
     * Set only by createFactory; a factory made with the plain constructor fails with a
     * NullPointerException on the first response.
     */
    private Converter.Factory configFactory = null;
    private Converter.Factory defaultFactory = null;

    public static Converter.Factory createFactory(Gson gson) {
        ConfigConverterFactory factory = new ConfigConverterFactory();
        factory.configFactory = SimpleXmlConverterFactory.create();
        factory.defaultFactory = GsonConverterFactory.create(gson);
        return factory;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] parameterAnnotations, Retrofit retrofit) {
        // ConfigDetailsBean responses use their own converter, everything else goes through Gson
        if (type == ConfigDetailsBean.class) {
            // This is an identity check on the raw Type, so a List<ConfigDetailsBean> or a
            // subclass does not equal the class object and falls through to Gson.
            return configFactory.responseBodyConverter(type, parameterAnnotations, retrofit);
        }

        return defaultFactory.responseBodyConverter(type, parameterAnnotations, retrofit);
    }
}
