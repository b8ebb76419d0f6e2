/*
 * Checks how ModelImpl.getUnitInfo turns a unit-info JSON reply into a Unit without any network.
 * unitOf swaps the private lorvizoApi field of the ApiModule singleton for a proxy that answers
 * any call with the given JSON, runs the call, then puts the real API back. One full reply and one
 * bare reply are checked getter by getter.
 */
package com.lorvizo.trackingm.core.mvp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvizo.trackingm.core.mvp.model.api.ApiModule;
import com.lorvizo.trackingm.core.mvp.model.api.LorvizoApiInterface;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;

import com.selrivio.zain.bisalameh.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import rx.Observable;

/** The rule unit info, the units list and the map rest on: a get_unit_info reply becomes a Unit. */
@RunWith(RobolectricTestRunner.class)
public class UnitInfoTest {

    /** The Unit ModelImpl makes of this reply (the API answers with it, whatever was asked). */
    private static Unit unitOf(String reply) throws ReflectiveOperationException {
        TestSupport.start();
        JsonObject json = new JsonParser().parse(reply).getAsJsonObject();
        Field field = ApiModule.class.getDeclaredField("lorvizoApi");
        field.setAccessible(true);
        Object api = field.get(ApiModule.getInstance());
        // The proxy ignores the method and its arguments, so the login key and unit id passed
        // below have no effect on the reply.
        field.set(ApiModule.getInstance(), Proxy.newProxyInstance(LorvizoApiInterface.class.getClassLoader(),
                new Class<?>[]{LorvizoApiInterface.class}, (proxy, method, args) -> Observable.just(json)));
        try {
            return new ModelImpl().getUnitInfo("", "", "demo_user:key", "7").toBlocking().first();
        } finally {
            // Restored in finally so that a failing conversion does not leave the fake API inside
            // the singleton for later tests.
            field.set(ApiModule.getInstance(), api);
        }
    }

    @Test
    public void unitInfoReplyBecomesAUnit() throws Exception {
        // The lenient JsonParser accepts this single-quoted JSON. Lat and lon arrive as strings
        // yet are read as doubles, hence the zero delta below.
        Unit unit = unitOf("{'id': 7, 'name': 'Truck', 'phone': '+1',"
                + " 'lmsg': {'time': 1500000000, 'lat': '31.5', 'lon': '35.25', 'speed': 40, 'course': 90, 'sats': 8,"
                + "   'address': 'Main st', 'params': 'a=1;b=2',"
                + "   'sensors': [{'name': 'A', 'value': '1', 'textValue': '1'}, {'name': 'B', 'value': 'x', 'textValue': 'On'},"
                + "     {'name': 'C', 'value': 'Off'}]},"
                + " 'driver': {'name': 'Ali', 'phone': '+2'},"
                + " 'template_cmd': [{'name_cmd': 'Stop'}, {'name_cmd': 'Go'}]}");
        assertEquals("7", unit.getId());
        assertEquals("Truck", unit.getName());
        assertEquals(1500000000L, unit.getTime());
        assertEquals(31.5, unit.getLat(), 0);
        assertEquals(35.25, unit.getLon(), 0);
        assertEquals(40, unit.getSpeed());
        assertEquals(90, unit.getCourse());
        assertEquals(8, unit.getSats());
        assertEquals("Main st", unit.getAddress());
        assertEquals("a=1;b=2", unit.getParams());
        // Each sensor becomes name:text followed by ';'. C has no textValue, so it falls back to
        // its value.
        assertEquals("A:1;B:On;C:Off;", unit.getSensors());
        // Commands become a JSON array of the name_cmd values, in reply order.
        assertEquals("[\"Stop\",\"Go\"]", unit.getCmd());
        assertEquals("Ali", unit.getDriverName());
        assertEquals("+2", unit.getDriverPhone());

        // a unit that never reported, with no driver and no commands
        unit = unitOf("{'id': 8, 'name': 'New van', 'phone': '+3'}");
        assertEquals("New van", unit.getName());
        // With no lmsg, the time is 0 and params stay null. Sensors and driver fields become empty
        // strings, and commands become an empty array.
        assertEquals(0, unit.getTime());
        assertNull(unit.getParams());
        assertEquals("", unit.getSensors());
        assertEquals("", unit.getDriverName());
        assertEquals("", unit.getDriverPhone());
        assertEquals("[]", unit.getCmd());
    }
}
