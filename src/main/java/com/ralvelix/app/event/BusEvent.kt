/*
 * An event with an integer code and an optional payload that only a constructor can set; they
 * default to 0 and null.
 */
package com.ralvelix.app.event

open class BusEvent<T> {

    var code: Int = 0
        private set

    var data: T? = null
        private set

    constructor()

    constructor(code: Int) {
        this.code = code
    }

    constructor(code: Int, data: T?) {
        this.code = code
        this.data = data
    }

}
