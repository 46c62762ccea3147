/*
 * Holds the dashboard's level-of-service object, exposed through a plain getter and setter with no
 * checks.
 */
package com.ralnobex.model;

public class Dashboard {

    private LevelOfServiceObject levelOfService;

    /**
     *
     * @return
     * The levelOfService
     */
    public LevelOfServiceObject getLevelOfService() {
        return levelOfService;
    }

    /**
     *
     * @param levelOfService
     * The levelOfService
     */
    public void setLevelOfService(LevelOfServiceObject levelOfService) {
        this.levelOfService = levelOfService;
    }

}
