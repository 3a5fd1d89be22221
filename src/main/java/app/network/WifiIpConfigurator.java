/*
 * Sets a WifiConfiguration's IP assignment mode and, for a static address, builds a static IP
 * configuration by reflection on fields of platform network classes. applyStaticIp first sets the
 * mode through setIpAssignment. It then builds a /24 address with a gateway and DNS servers and
 * stores the result in the configuration's inner IP configuration object. readField and writeField
 * reach only fields declared on the object's own runtime class, so the field names must match that
 * class exactly.
 */
package app.network;

import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import app.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public final class WifiIpConfigurator {

    public static Object readField(Object instance, String fieldName) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // getDeclaredField does not search superclasses; a missing field throws
        // NoSuchFieldException.
        Field f = instance.getClass().getDeclaredField(fieldName);
        f.setAccessible(true);
        return f.get(instance);
    }

    public static void writeField(Object instance, String fieldName, Object value) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field f = instance.getClass().getDeclaredField(fieldName);
        f.setAccessible(true);
        f.set(instance, value);
        f.setAccessible(false);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void applyStaticIp(String format, WifiConfiguration wifiConfiguration, String ip, String gateway) throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException, UnknownHostException, NoSuchMethodException, ClassNotFoundException, InstantiationException, InvocationTargetException {
        boolean isDirect = false;
        // For DHCP or an empty ip, only the mode is set and gateway is ignored.
        if (format.equals("DHCP") || TextUtils.isEmpty(ip)) {
            setIpAssignment(format, wifiConfiguration);
            return;
        }
        // The SSID is stored in quotes, so the prefix includes the opening quote.
        if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.startsWith("\"DIRECT-")) {
            isDirect = true;
        }
        // Without an explicit gateway, use the .1 address of the same subnet
        String gatewayAddress = TextUtils.isEmpty(gateway) ? StringUtils.concat(ip.substring(0, ip.lastIndexOf(".")), ".1") : gateway;
        setIpAssignment(format, wifiConfiguration);
        // A literal address is parsed without a lookup; a host name would be resolved through DNS.
        InetAddress address = InetAddress.getByName(ip);
        InetAddress gatewayInet = InetAddress.getByName(gatewayAddress);
        Object ipConfiguration = readField(wifiConfiguration, "mIpConfiguration");
        // If there is no inner IP configuration object, nothing is changed here, and
        // setIpAssignment changed nothing either.
        if (ipConfiguration != null) {
            Object staticConfig = Class.forName("android.net.StaticIpConfiguration").getConstructor().newInstance();
            // This is the new object's own list, filled in place.
            ArrayList dnsServers = (ArrayList) readField(staticConfig, "dnsServers");
            try {
                // Wi-Fi Direct groups resolve through the group owner
                if (isDirect) {
                    dnsServers.add(gatewayInet);
                } else {
                    dnsServers.add(InetAddress.getByName("8.8.8.8"));
                    dnsServers.add(InetAddress.getByName("8.8.4.4"));
                }
            } catch (UnknownHostException ignored) {}
            Object linkAddress = Class.forName("android.net.LinkAddress").getConstructor(InetAddress.class, Integer.TYPE).newInstance(address, 24);
            writeField(staticConfig, "ipAddress", linkAddress);
            writeField(staticConfig, "gateway", gatewayInet);
            // Replaces any static configuration already stored there.
            writeField(ipConfiguration, "staticIpConfiguration", staticConfig);
        }
    }

    public static void setIpAssignment(String assignment, WifiConfiguration wifiConfiguration) throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
        Object ipConfiguration = readField(wifiConfiguration, "mIpConfiguration");
        if (ipConfiguration != null) {
            // getField finds only public fields but also searches superclasses, unlike readField.
            Field field = ipConfiguration.getClass().getField("ipAssignment");
            field.set(ipConfiguration, Enum.valueOf((Class) field.getType(), assignment));
        }
    }
}
