package com.rallenex.Moonlight.Core;

import com.rallenex.Moonlight.helpers.EntitySessionWrapper;
import com.rallenex.Moonlight.helpers.HLB;
import com.rallenex.Moonlight.helpers.HttpUtils;

import java.util.HashMap;

/**
 * Base of the services that run in this installation, with the Hibernate bridge (often null).
 */
public abstract class LocalService extends Service {

    private final HLB bridge;

    public LocalService(MoonlightContext m, HLB bridge) {
        super(m);
        this.bridge = bridge;
    }

    public HLB getBridge() {
        return bridge;
    }

    public void saveEntity(Object entity) throws MoonlightException {
        saveEntities(entity);
    }

    /**
     * Saves new entities and updates known ones, all in one transaction.
     */
    public void saveEntities(Object... entities) throws MoonlightException {
        final EntitySessionWrapper wrapper = new EntitySessionWrapper(getContext(), getBridge().getAsf());
        wrapper.execute(() -> {
            for (Object entity : entities) {
                wrapper.getSession().saveOrUpdate(entity);
            }
            return null;
        });
    }

    public String sendHttpsPostRequestToAddress(String url, String payload, HashMap<String, String> headers) throws MoonlightException {
        return new HttpUtils(getContext()).url(url).addHeaders(headers).post(payload);
    }
}
