package ru.daltavex.core.scp.controller

import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.tags.Tag
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import ru.daltavex.core.scp.dto.Params
import ru.daltavex.core.scp.srv.ParamLoadSrv
import ru.daltavex.core.scp.srv.ParamWriteSrv

/**
 * Every route is the class prefix joined to the method path, e.g. a GET to
 * /api/param/get-by-host/web01 binds host as "web01"; reads go to ParamLoadSrv and writes to
 * ParamWriteSrv.
 */
@RestController
@Tag(name = "Получение параметров", description = "Сервис конфигурирования приложения")
@RequestMapping("/api/param/")
class ParamsApi(private val paramLoadSrv: ParamLoadSrv,
                private val paramWriteSrv: ParamWriteSrv) {

    @Operation(summary = "Получение всех параметров сегмента")
    @GetMapping("get-by-segment/{segment}")
    fun getParamsBySegment(@PathVariable segment: String): List<Params> =
        paramLoadSrv.getGroupOfParamBySegment(segment)

    @Operation(summary = "Получение всех параметров для хоста")
    @GetMapping("get-by-host/{host}")
    fun getParamsByHost(@PathVariable host: String): List<Params> =
        paramLoadSrv.getGroupOfParamByHost(host)


    /**
     * Takes no input, unlike the host route above, so any choice of host is left to the load
     * service.
     */
    @Operation(summary = "Получение параметров для хоста")
    @GetMapping("get-host-params")
    fun getHostParams(): List<Params> =
        paramLoadSrv.getGroupOfHostParam()


    @Operation(summary = "Получение параметра по имени")
    @PostMapping("get-by-name")
    fun getParamsByName(@RequestParam name: String): String? =
        paramLoadSrv.getStringParam(name)

    /**
     * group is bound the same way as name above, from the query string or a form field.
     */
    @Operation(summary = "Получение параметра группы параметров")
    @PostMapping("get-by-group")
    fun getParamsByGroup(@RequestParam group: String): List<Params> =
        paramLoadSrv.getGroupOfParam(group)

    @Operation(summary = "Создание параметра")
    @PostMapping("create")
    fun createParam(@RequestBody param: Params): Params{
        paramWriteSrv.createParam(param)
        // Echoes the request object rather than a value read back from storage.
        return param
    }

    @Operation(summary = "Изменение параметра")
    @PostMapping("update")
    fun updateParam(@RequestBody param: Params): Params{
        paramWriteSrv.updateParam(param)
        // Returns the request object as it is after the service call, as create does.
        return param
    }

}
