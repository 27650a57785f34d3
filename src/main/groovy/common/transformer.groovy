/*
 * Builds annotation source text for a merged class by combining the annotations declared on one
 * class with the same-named annotations on a second class. For each annotation on the source
 * class, it builds a defaults-only instance of the same type. It then emits only the attributes
 * that are truthy and differ from those defaults, as "name = {value}" pairs. Where both classes
 * carry the annotation with non-default values, list values are unioned and a differing scalar
 * fails the build. The result maps "@SimpleName" to the full annotation text.
 */
import groovy.transform.Field
import groovy.transform.Internal
import io.leangen.geantyref.TypeFactory
import java.lang.annotation.Annotation
import org.apache.maven.plugin.MojoExecutionException

// Resolves the location the running script was loaded from, as a File.
@Field def currentFile = new File(getClass().protectionDomain.codeSource.location.path)
// Shares this script's binding with the shell, so code it evaluates sees the same variables.
@Field GroovyShell groovyShell = new GroovyShell(this.binding)
// Java source for one attribute value: an escaped string or char in quotes, a class literal, a
// qualified enum constant, or a number or boolean as it prints.
@Field def literal = { v ->
    if (v instanceof String || v instanceof Character) {
        def q = v instanceof String ? '"' : "'"
        return q + v.toString().replace('\\', '\\\\').replace(q, '\\' + q) + q
    }
    v instanceof Class ? v.canonicalName + '.class' : v instanceof Enum ? v.declaringClass.canonicalName + '.' + v.name() : v
}

def processClassAnnotation(Class mergeFrom, Class mergeTo){
    // A null target class yields no target annotations, so every source annotation takes the copy
    // branch.
    def targetAnnotations = mergeTo ? mergeTo.declaredAnnotations : []
    def sourceAnnotations = mergeFrom.declaredAnnotations as List
    Map<String,String> mergedAnnotations = [:]
    //扫描源类的注解，找到注解内部设置值与目标类中同名注解值相同的属性，拼接自定义注解
    sourceAnnotations.forEach{ Annotation s ->
        def sam = s.annotationType().simpleName
        // An instance of the annotation type built from an empty value map, so every attribute
        // holds its declared default; it is the baseline each value is compared against.
        def defaultAnnotation = TypeFactory.annotation(s.annotationType(),Collections.EMPTY_MAP)
        //如果源类注解为默认，则使用默认的注解
        if(s.equals(defaultAnnotation) && log.debugEnabled){
            log.debug("Using default @${sam}")
        }

        // Matching is by simple name only, so annotations with the same simple name but different
        // packages are treated as the same.
        def t = targetAnnotations.find{it.annotationType().simpleName.equals(sam)}
        // 对注解属性的讨论是基于在默认值的基础上的，特例是系统中并不存在同名注解的情况
        //keep source annotations as original if target annotation is not found or source annotation is same to default annotation
        def methods = s.annotationType().declaredMethods.findAll{!it.synthetic && !it.getAnnotation(Internal.class)}.name
        //表示目标类中不存在同名注解，则照抄源类哪些非默认值的属性
        if(!t || s.equals(defaultAnnotation)){
            // If the target has the annotation but the source one is all defaults, the target's
            // values are copied instead.
            def selected = t?:s
            def exp = methods.findResults{ m ->
                def stv = selected."${m}"()
                def dv = defaultAnnotation."${m}"()
                //针对与默认值不一样的属性
                if(stv && !stv.equals(dv)){
                    // Collections and arrays become brace lists; the truthiness check above rules
                    // out empty ones. Each element is written as a literal, e.g. {"a","b"}, and a
                    // single value without braces.
                    if([Collection,Object[]].any{it.isAssignableFrom(stv.getClass())}){
                        "$m = {" + stv.collect(literal).join(',') + "}"
                    }else{
                        "$m = " + literal(stv)
                    }
                }
            }.join(',')
            if(log.debugEnabled){
                log.debug("Case1: @${sam}(${exp})")
            }
            mergedAnnotations.put("@${sam}","@${sam}(${exp})")
        }else{
            //目标类中存在同名注解，将目标注解的非默认值与源注解的非默认值合并，取并集
            def exp = methods.findResults{ m ->
                def sv = s."${m}"()
                def tv = t."${m}"()
                // Attributes that are null, false, zero or empty on both sides are dropped.
                if(!sv && !tv) return
                def dv = defaultAnnotation."${m}"()
                if(!(sv?.equals(tv))){
                    //针对目标注解的属性值不一样，则取并几
                    // A value equal to its default counts as unset, so only two non-default values
                    // are merged or conflict.
                    if(sv && tv && !sv.equals(dv) && !tv.equals(dv)){
                        // Example: tags {"a","b"} and {"b","c"} give a deduplicated list
                        // containing a, b and c.
                        if([Collection,Object[]].any{it.isAssignableFrom(sv.getClass())}){
                            "$m = {" + ((sv + tv) as Set).collect(literal).join(',') + "}"
                        }else{
                            "There are conflict with @${sam} on property $m".with{
                                log.error(it.toString())
                                throw new MojoExecutionException(it.toString())
                            }
                        }
                    }else{
                        //只有目标类存在同名注解，则把目标属性值赋予源类中
                        def wv = sv && !sv.equals(dv) ? sv : tv //取非空且非默认的那个值
                        //如果不是默认值的情况下
                        if(!wv.equals(dv)){
                            if([Collection,Object[]].any{it.isAssignableFrom(wv.getClass())}){
                                return "$m = {" + wv.collect(literal).join(',') + "}"
                            }else{
                                return "$m = " + literal(wv)
                            }
                        }
                        // findResults drops this null, so the attribute is left out of the text.
                        return null
                    }
                }else{
                    //只有当改值不为默认值的时候才进一步处理
                    if(!sv?.equals(dv)){
                        if([Collection,Object[]].any{it.isAssignableFrom(sv.getClass())}){
                            "$m = {" + sv.collect(literal).join(',') + "}" // multiple value type
                        }else{
                            "$m = " + literal(sv) //single string/number/byte etc type
                        }
                    }
                }
            }.join(',')
            if(log.debugEnabled){
                log.debug("Case2: @${sam}(${exp})")
            }
            mergedAnnotations.put("@${sam}","@${sam}(${exp})")
        }
    }
    // Keyed by "@SimpleName", so a later annotation with the same simple name replaces an earlier
    // one.
    return mergedAnnotations
}
