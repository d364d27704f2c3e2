/*
 * Forwards Params records to ParamLoadSQL for insertion or update, adding no validation or
 * conversion of its own.
 */
package ru.daltavex.core.scp.srv

import org.springframework.stereotype.Component
import ru.daltavex.core.scp.dao.ParamLoadSQL
import ru.daltavex.core.scp.dto.Params

@Component
class ParamWriteSrv(private val paramLoadSQL: ParamLoadSQL){



    fun createParam(param : Params){
        paramLoadSQL.writeParam(param)
    }

    fun updateParam(param: Params) {
        paramLoadSQL.updateParam(param)
    }

}
