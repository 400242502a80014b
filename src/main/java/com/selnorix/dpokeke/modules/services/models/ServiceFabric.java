/*
 * Builds Service models from the nested maps of a decoded API reply. loadServices walks the values
 * of a map and passes each one to loadService. loadService copies the scalar fields using
 * String.valueOf and parsing, then calls loadTemplate with both the template map and the service
 * map, because admin parameter values sit on the service while their definitions sit on the
 * template. Bad numeric fields throw and abort the whole load. Dates and the three parameter lists
 * are read on a best-effort basis: failures are reported at the parse level and the defaults are
 * kept.
 */
package com.selnorix.dpokeke.modules.services.models;

import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Фабрика моделей услуг
 */
public class ServiceFabric {

    /**
     * Parses date_add as year-month-day with 24-hour hours:minutes:seconds; being static, this
     * single instance serves every loadService call.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Получить массив услуг
     * @param data
     * @return
     * @throws Exception
     */
    public static Service[] loadServices(Map<String, Object> data) throws Exception {

        Service[] result_services;

        // A null or empty map gives a zero-length array rather than an error; otherwise any entry
        // that loadService rejects, including an empty service map, propagates and aborts the
        // whole list.
        if (data != null && !data.isEmpty()) {
            ArrayList<Service> services = new ArrayList<Service>();
            Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                // Keys are ignored and only the values are loaded, in the map's iteration order.
                services.add(loadService((Map<String, Object>)entry.getValue()));
            }
            result_services = services.toArray(new Service[0]);

            services.clear();
            services = null;
            iterator = null;
        }

        // Услуги не найдены
        else {
            result_services = new Service[0];
        }

        return result_services;
    }

    /**
     * Собрать модель услуги
     * @param data
     * @return
     */
    public static Service loadService(Map<String, Object> data) throws Exception {

        Service service = null;

        // A null or empty map throws; this is how getService turns a missing "data" into a
        // failure.
        if (data != null && !data.isEmpty()) {

            service = new Service();
            // String.valueOf turns a missing key into the text "null", so an absent id, price or
            // status makes the parse calls throw NumberFormatException, while an absent text field
            // becomes the literal "null".
            service.setId(Integer.parseInt(String.valueOf(data.get("id"))));
            service.setGid(String.valueOf(data.get("gid")));
            service.setName(String.valueOf(data.get("name")));
            service.setDescription(String.valueOf(data.get("description")));
            service.setPrice(Double.parseDouble(String.valueOf(data.get("price"))));
            // Enabled only when status parses to exactly 1; 0 or 2 both give false.
            service.setEnabled((Integer.parseInt(String.valueOf(data.get("status"))) == 1));
            service.setAlert(String.valueOf(data.get("alert")));
            // is_purchased is compared as text, so only a value that prints as "1" counts as
            // purchased.
            service.setPurchased((String.valueOf(data.get("is_purchased")).equals("1")));

            // Only "tariff" sets a type here; any other value leaves the Service's own default
            // type in place.
            if (String.valueOf(data.get("type")).equals("tariff")) {
                service.setType(Service.Type.TARIFF);
            }

            try {
                // A missing or malformed date_add is reported and leaves the created date unset,
                // without failing the service.
                service.setDateCreated(dateFormat.parse(String.valueOf(data.get("date_add"))));
            } catch (Exception e) {
                Base.crashReport(e, CrashLoggingLevel.PARSE);
            }

            // A missing template arrives as null and makes loadTemplate throw on its first get,
            // which fails the whole service; the full service map is passed so that admin values
            // can be read from its data_admin.
            service.setTemplate(loadTemplate((Map<String, Object>)data.get("template"), data));

        } else {

            throw new Exception("Invalid service data");

        }

        return service;
    }

    /**
     * Собрать модель шаблона услуги
     * @param data
     * @param service_data Данные услуги
     * @return
     */
    public static Template loadTemplate(Map<String, Object> data, Map<String, Object> service_data) {

        Template template = new Template();

        // Unlike the three parameter lists, id, name and alert_activate are read outside any try,
        // so their failures propagate up through loadService.
        template.setId(Integer.parseInt(String.valueOf(data.get("id"))));
        template.setGid(String.valueOf(data.get("gid")));
        template.setName(String.valueOf(data.get("name")));
        template.setActivateAlert((Integer.parseInt(String.valueOf(data.get("alert_activate"))) == 1));

        // Администраторские данные
        ArrayList<TemplateParameter> admin_data = new ArrayList<TemplateParameter>();
        // admin_data is created outside the try, so a failure such as a missing array, a missing
        // data_admin or a non-map entry stops the loop but keeps what was already built; if the
        // third entry fails, the first two remain.
        try {

            // Definitions come from the template's data_admin_array and values from the service's
            // data_admin, matched by each definition's gid: a definition with gid "x" takes
            // data_admin["x"], or null if that key is absent.
            Map<String, Object> parameters = (Map<String, Object>) data.get("data_admin_array");
            Map<String, Object> parameters_values = (Map<String, Object>) service_data.get("data_admin");
            Iterator<Map.Entry<String, Object>> iterator = parameters.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                Map<String, Object> parameter = (Map<String, Object>)entry.getValue();

                TemplateParameter param = new TemplateParameter();
                param.setGid(String.valueOf(parameter.get("gid")));
                param.setName(String.valueOf(parameter.get("name")));
                param.setValue(parameters_values.get(String.valueOf(parameter.get("gid"))));

                // Only "int" marks a parameter as Integer; any other type, or none, keeps the
                // String default.
                if (String.valueOf(parameter.get("type")).equals("int")) {
                    param.setType(TemplateParameter.Type.Integer);
                }

                admin_data.add(param);
            }

            parameters = null;
            parameters_values = null;
            iterator = null;

        } catch (Exception e) {
            Base.crashReport(e, CrashLoggingLevel.PARSE);
        }
        template.setAdminData(admin_data.toArray(new TemplateParameter[0]));

        // Пользовательские данные
        ArrayList<TemplateParameter> user_data = new ArrayList<TemplateParameter>();
        try {

            // User parameters carry only definitions and no values, and the same
            // keep-what-was-built rule applies on failure.
            Map<String, Object> parameters = (Map<String, Object>) data.get("data_user_array");
            Iterator<Map.Entry<String, Object>> iterator = parameters.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                Map<String, Object> parameter = (Map<String, Object>)entry.getValue();

                TemplateParameter param = new TemplateParameter();
                param.setGid(String.valueOf(parameter.get("gid")));
                param.setName(String.valueOf(parameter.get("name")));

                if (String.valueOf(parameter.get("type")).equals("int")) {
                    param.setType(TemplateParameter.Type.Integer);
                }

                user_data.add(param);
            }

            parameters = null;
            iterator = null;

        } catch (Exception e) {
            Base.crashReport(e, CrashLoggingLevel.PARSE);
        }
        template.setUserData(user_data.toArray(new TemplateParameter[0]));

        // Клиентские данные
        ArrayList<TemplateParameter> membership_data = new ArrayList<TemplateParameter>();
        try {

            // Membership parameters are built the same way, also without values.
            Map<String, Object> parameters = (Map<String, Object>) data.get("data_membership_array");
            Iterator<Map.Entry<String, Object>> iterator = parameters.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                Map<String, Object> parameter = (Map<String, Object>)entry.getValue();

                TemplateParameter param = new TemplateParameter();
                param.setGid(String.valueOf(parameter.get("gid")));
                param.setName(String.valueOf(parameter.get("name")));

                if (String.valueOf(parameter.get("type")).equals("int")) {
                    param.setType(TemplateParameter.Type.Integer);
                }

                membership_data.add(param);
            }

            parameters = null;
            iterator = null;

        } catch (Exception e) {
            Base.crashReport(e, CrashLoggingLevel.PARSE);
        }
        template.setMembershipData(membership_data.toArray(new TemplateParameter[0]));

        return template;
    }

}
