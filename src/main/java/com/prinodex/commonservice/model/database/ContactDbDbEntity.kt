package com.prinodex.commonservice.model.database

import com.prinodex.commonservice.model.http.sk.Person

/**
 * One contact row. unRead counts the unread chat messages from this contact, kept as text.
 */
class ContactDbDbEntity {
    var _id: Long? = null
    var ctid: String? = null
    var userId: String? = null
    var name: String? = null
    var phoneNumber: String? = null
    var areaCode: String? = null
    var avatar: String? = null
    var unRead: String = "0"

    /**
     * Takes the contact fields of a person; the person's refId is the contact's user id and its
     * appellation the shown name. unRead is left as it is.
     */
    fun from(person: Person): ContactDbDbEntity {
        ctid = person.ctid.toString()
        userId = person.refId
        name = person.appellation
        phoneNumber = person.phoneNumber
        areaCode = person.areaCode
        avatar = person.avatar
        return this
    }
}
